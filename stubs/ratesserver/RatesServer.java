// Stand-in for the rates server, which can't be had here: a small HTTP server that answers the two
// requests RateUpdateDialog makes from a data file that it reads on every request.
// Data file: a currency a line, "code;name;symbol;rate against EUR;rate date (yyyy-MM-dd)"; lines
// that start with # are skipped. Start: java -cp target/classes ratesserver.RatesServer PORT FILE
package ratesserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.Arrays;
import java.util.List;
import java.util.StringJoiner;

public class RatesServer {
    public static void main(String[] args) throws IOException {
        create(Integer.parseInt(args[0]), Paths.get(args[1])).start();
    }

    /**
     * Binds to 127.0.0.1 (port 0 takes a free one) and answers once started:
     * GET /cu/i gives every currency, GET /cu/l?c=USD&c=GBP the rates of the codes asked for
     * that the data holds, anything else 404.
     */
    public static HttpServer create(int port, Path data) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/cu/", exchange -> answer(exchange, data));
        return server;
    }

    private static void answer(HttpExchange exchange, Path data) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getQuery();
        List<String> asked = Arrays.asList(query == null ? new String[0] : query.split("&"));
        if (!path.equals("/cu/i") && !path.equals("/cu/l")) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        StringJoiner json = new StringJoiner(",", "[", "]");
        for (String line : Files.readAllLines(data, StandardCharsets.UTF_8)) {
            if (line.isEmpty() || line.startsWith("#"))
                continue;
            String[] f = line.split(";");
            long date = LocalDate.parse(f[4]).atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli();
            String rate = String.format("{\"currency\":\"%s\",\"referenceCurrency\":\"EUR\",\"rate\":%s,\"date\":%d}",
                    f[0], f[3], date);
            if (path.equals("/cu/i"))
                json.add(String.format("{\"currencyIdIso4217\":\"%s\",\"name\":\"%s\",\"symbol\":\"%s\",\"date\":\"%d\",\"rate\":%s}",
                        f[0], f[1], f[2], date, rate));
            else if (asked.contains("c=" + f[0]))
                json.add(rate);
        }
        byte[] body = json.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
