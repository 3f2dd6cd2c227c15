/*
 * Stand-in for the company's PHP server, which can't be had here: answers the three scripts the app
 * posts to (loginRetur.php, getBarangRetur.php, deleteReturCode.php) from a plain data file, keeping
 * deletions in memory while it runs. Run: java stubs/ReturServer.java stubs/retur-data.txt PORT
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ReturServer {
    /** username to {password, idx, linxcol} */
    private static final Map<String, String[]> users = new HashMap<>();
    /** username to {bukti idx, bukti number} of each open document */
    private static final Map<String, List<String[]>> buktiOfUser = new HashMap<>();
    /** bukti number to barang to the return codes recorded for them */
    private static final Map<String, Map<String, List<String>>> codes = new HashMap<>();

    public static void main(String[] args) throws IOException {
        for (String line : Files.readAllLines(Paths.get(args[0]), StandardCharsets.UTF_8)) {
            String[] f = line.trim().split("\\s+");
            if (f[0].equals("user"))
                users.put(f[1], new String[]{f[2], f[3], f.length > 4 ? f[4] : ""});
            else if (f[0].equals("bukti"))
                buktiOfUser.computeIfAbsent(f[1], k -> new ArrayList<>()).add(new String[]{f[2], f[3]});
            else if (f[0].equals("barang"))
                codes.computeIfAbsent(f[1], k -> new LinkedHashMap<>()).put(f[2], new ArrayList<>(List.of(f).subList(3, f.length)));
        }
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[1])), 0);
        server.createContext("/", ReturServer::handle);
        server.start();
        System.out.println("Listening on http://127.0.0.1:" + args[1] + "/aiis_retur_delete_android/");
    }

    private static synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> form = new HashMap<>();
        for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
            String[] kv = pair.split("=", 2);
            if (kv.length == 2)
                form.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
        }
        switch (path.substring(path.lastIndexOf('/') + 1)) {
            case "loginRetur.php": {
                String[] user = users.get(form.get("username"));
                if (user == null || !user[0].equals(form.get("password"))) {
                    reply(exchange, 401, "Wrong username or password");
                    return;
                }
                StringBuilder bukti = new StringBuilder();
                for (String[] b : buktiOfUser.getOrDefault(form.get("username"), List.of()))
                    bukti.append(bukti.length() == 0 ? "" : ",").append("{\"idx\":").append(quote(b[0]))
                            .append(",\"bukti\":").append(quote(b[1])).append('}');
                reply(exchange, 200, "{\"idx\":" + user[1] + ",\"linxcol\":" + quote(user[2]) + ",\"bukti\":[" + bukti + "]}");
                return;
            }
            case "getBarangRetur.php": {
                Map<String, List<String>> barang = documentOf(form);
                if (barang == null) {
                    reply(exchange, 404, "Unknown bukti " + form.get("bukti"));
                    return;
                }
                StringBuilder brg = new StringBuilder();
                for (String b : barang.keySet())
                    brg.append(brg.length() == 0 ? "" : ",").append("{\"barang\":").append(quote(b)).append('}');
                reply(exchange, 200, "{\"brg\":[" + brg + "]}");
                return;
            }
            case "deleteReturCode.php": {
                Map<String, List<String>> barang = documentOf(form);
                List<String> recorded = barang == null ? null : barang.get(form.get("barang"));
                if (recorded == null || !recorded.remove(form.get("code"))) {
                    reply(exchange, 404, "Code " + form.get("code") + " is not recorded for this bukti and barang");
                    return;
                }
                reply(exchange, 200, "{\"message\":" + quote("Code " + form.get("code") + " deleted") + "}");
                return;
            }
            default:
                reply(exchange, 404, "No script at " + path);
        }
    }

    /** The barang of the bukti named in the form, when it is one of the user's (usex) documents. */
    private static Map<String, List<String>> documentOf(Map<String, String> form) {
        for (String[] b : buktiOfUser.getOrDefault(form.get("usex"), List.of()))
            if (b[1].equals(form.get("bukti")))
                return codes.getOrDefault(b[1], new LinkedHashMap<>());
        return null;
    }

    private static String quote(String text) {
        return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private static void reply(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", status == 200 ? "application/json" : "text/plain");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
