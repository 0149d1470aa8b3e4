// A plain stand-in for the rule-set/sign-in server, for tests and the example.
// Not the real server: it answers from users.properties and *.ruleset files in a data folder.
// Run: java stubs/rule-server/RuleServer.java PORT DATA_DIR

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.stream.Stream;

public class RuleServer {
    static final String SERVER_VERSION = "1.0.0";

    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(args[0]), Path.of(args[1]));
        System.out.println("RuleServer listening on port " + server.getAddress().getPort());
    }

    public static HttpServer start(int port, Path dataDir) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> handle(exchange, dataDir));
        server.start();
        return server;
    }

    static void handle(HttpExchange exchange, Path dataDir) throws IOException {
        try (exchange) {
            int status = 404;
            byte[] body = new byte[0];
            try {
                byte[] request = exchange.getRequestBody().readAllBytes();
                byte[] reply = switch (exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath()) {
                    case "POST /login" -> login(load(request), dataDir);
                    case "GET /ruleset" -> ruleset(exchange.getRequestURI().getRawQuery(), dataDir);
                    case "POST /uselog" -> append(dataDir.resolve("uselog.log"), request);
                    case "POST /scanhistory" -> append(dataDir.resolve("scanhistory.log"), request);
                    default -> null;
                };
                if (reply != null) {
                    status = 200;
                    body = reply;
                }
            } catch (Exception e) {
                status = 500;
            }
            exchange.getResponseHeaders().set("Content-Type", "text/plain");
            exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
            exchange.getResponseBody().write(body);
        }
    }

    static byte[] login(Properties request, Path dataDir) throws IOException {
        Properties users = load(Files.readAllBytes(dataDir.resolve("users.properties")));
        String user = request.getProperty("user", "");
        String status = check(users, user, request.getProperty("password"));
        Properties reply = new Properties();
        reply.setProperty("status", status);
        if (status.equals("SUCCESS")) {
            reply.setProperty("email", users.getProperty(user + ".email", ""));
            reply.setProperty("company", users.getProperty(user + ".company"));
            reply.setProperty("endDate", users.getProperty(user + ".endDate"));
            reply.setProperty("serverVersion", SERVER_VERSION);
            List<Path> files = rulesetFiles(dataDir);
            reply.setProperty("rulesets.count", String.valueOf(files.size()));
            for (int i = 1; i <= files.size(); i++) {
                Properties rules = load(Files.readAllBytes(files.get(i - 1)));
                reply.setProperty("ruleset." + i + ".name", rules.getProperty("name", ""));
                reply.setProperty("ruleset." + i + ".owner", rules.getProperty("owner", ""));
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        reply.store(out, null);
        return out.toByteArray();
    }

    static String check(Properties users, String user, String password) {
        String stored = users.getProperty(user + ".password");
        return stored == null ? "INVALID_USER"
                : !stored.equals(password) ? "INVALID_PASSWORD"
                : expired(users.getProperty(user + ".endDate")) ? "AGREEMENT_EXPIRED"
                : users.getProperty(user + ".company", "").isBlank() ? "NO_COMPANY"
                : "SUCCESS";
    }

    static boolean expired(String endDate) {
        try {
            return LocalDate.now().isAfter(LocalDate.parse(endDate.trim(), DateTimeFormatter.BASIC_ISO_DATE));
        } catch (RuntimeException e) {
            return true;
        }
    }

    static byte[] ruleset(String query, Path dataDir) throws IOException {
        Map<String, String> params = new HashMap<>();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            String[] keyValue = pair.split("=", 2);
            if (keyValue.length == 2) {
                params.put(URLDecoder.decode(keyValue[0], UTF_8), URLDecoder.decode(keyValue[1], UTF_8));
            }
        }
        for (Path file : rulesetFiles(dataDir)) {
            byte[] bytes = Files.readAllBytes(file);
            Properties rules = load(bytes);
            if (rules.getProperty("name", "").equals(params.get("name"))
                    && rules.getProperty("owner", "").equals(params.get("owner"))) {
                return bytes;
            }
        }
        return null;
    }

    static byte[] append(Path log, byte[] data) throws IOException {
        Files.write(log, data, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        return "OK".getBytes(ISO_8859_1);
    }

    static List<Path> rulesetFiles(Path dataDir) throws IOException {
        try (Stream<Path> files = Files.list(dataDir)) {
            return files.filter(f -> f.getFileName().toString().endsWith(".ruleset") && Files.isRegularFile(f))
                    .sorted().toList();
        }
    }

    static Properties load(byte[] bytes) throws IOException {
        Properties properties = new Properties();
        properties.load(new ByteArrayInputStream(bytes));
        return properties;
    }
}
