/*
 * Stand-in for the crash-report server, which is not part of this app: it takes the reports
 * that report.ReportUploader posts and prints each field. Point the app at it with the system
 * property belnenex.report.url=http://127.0.0.1:PORT/report.
 * Options: [port] (default 8765).
 */
package reportsink;

import com.sun.net.httpserver.HttpServer;

import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;

public class ReportReceiver {

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            try (InputStream in = exchange.getRequestBody()) {
                String body = new String(in.readAllBytes(), "UTF-8");
                System.out.println("report from " + exchange.getRemoteAddress());
                for (String field : body.split("&")) {
                    String[] pair = field.split("=", 2);
                    System.out.println("  " + pair[0] + ": "
                            + (pair.length > 1 ? URLDecoder.decode(pair[1], "UTF-8") : ""));
                }
            }
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        System.out.println("report receiver on 127.0.0.1:" + port);
    }
}
