// Stand-in for the deployment server that the client talks to; it is not part of the client.
// It keeps component versions as folders under STORE_DIR and answers the client's commands on them.
// Start: java stubs/DsServer.java PORT STORE_DIR (listens on 127.0.0.1).

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class DsServer {
    private static final Pattern OBJECT = Pattern.compile("\\{[^{}]*\\}");
    private static final Pattern PAIR = Pattern.compile("\"(\\w+)\"\\s*:\\s*(\"(?:[^\"\\\\]|\\\\.)*\"|[^,}\\s]+)");

    /** An upload transaction: the listing it began with and the files staged since. */
    static class Transaction {
        Path dir;
        List<Map<String, String>> entries;
        Map<String, byte[]> staged = new ConcurrentHashMap<>();
    }

    private static Path store;
    private static final Map<String, Transaction> transactions = new ConcurrentHashMap<>();

    public static void main(String[] args) throws IOException {
        store = Path.of(args[1]);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/", DsServer::handle);
        server.start();
        System.out.println("Stand-in deployment server on http://127.0.0.1:" + args[0] + ", store " + store);
    }

    private static void handle(HttpExchange exchange) throws IOException {
        try {
            String auth = exchange.getRequestHeaders().getFirst("Authorization");
            if ((auth == null || !auth.startsWith("Basic ")) && exchange.getRequestHeaders().getFirst("Authorization-Token") == null) {
                send(exchange, 401, "text/plain", "Authentication required: Basic credentials or an Authorization-Token header.");
                return;
            }
            String[] parts = exchange.getRequestURI().getRawPath().split("/");
            for (int i = 0; i < parts.length; i++) {
                parts[i] = URLDecoder.decode(parts[i], StandardCharsets.UTF_8);
            }
            Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
            // The route leaves out the component and version names: "/cli/version/C/V/files" is "/cli/version/files".
            List<String> key = new ArrayList<>(List.of(parts));
            if (key.size() > 3 && "cli".equals(parts[1])) {
                key.subList(3, "version".equals(parts[2]) ? Math.min(5, key.size()) : 4).clear();
            }
            String route = exchange.getRequestMethod() + " " + String.join("/", key);
            switch (route) {
                case "POST /cli-internal/version/addVersionFiles": begin(exchange, query); break;
                case "POST /cli-internal/version/stageVersionFile": stage(exchange, query); break;
                case "POST /cli-internal/version/commitAddVersionFiles": commit(exchange, query); break;
                case "GET /cli/component/versions": versions(exchange, parts[3]); break;
                case "GET /cli/version/files": files(exchange, version(parts), "xml".equals(query.get("format"))); break;
                case "GET /cli/version/file": download(exchange, version(parts).resolve(query.get("path"))); break;
                case "PUT /cli/version/files": importZip(exchange, version(parts)); break;
                case "DELETE /cli/version": delete(exchange, version(parts)); break;
                default: send(exchange, 404, "text/plain", "No such route: " + exchange.getRequestMethod() + " " + exchange.getRequestURI());
            }
        }
        catch (Exception e) {
            send(exchange, 500, "text/plain", "Server error: " + e);
        }
    }

    private static Path version(String[] parts) {
        return store.resolve(parts[3]).resolve(parts[4]);
    }

    private static void begin(HttpExchange exchange, Map<String, String> query) throws IOException {
        Transaction tx = new Transaction();
        tx.dir = store.resolve(query.get("component")).resolve(query.get("version"));
        tx.entries = new ArrayList<>();
        Matcher object = OBJECT.matcher(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        while (object.find()) {
            Map<String, String> entry = new HashMap<>();
            Matcher pair = PAIR.matcher(object.group());
            while (pair.find()) {
                entry.put(pair.group(1), unquote(pair.group(2)));
            }
            tx.entries.add(entry);
        }
        String id = UUID.randomUUID().toString();
        transactions.put(id, tx);
        send(exchange, 200, "text/plain", id);
    }

    /** The transaction named by txId, or null after answering 404. */
    private static Transaction transaction(HttpExchange exchange, Map<String, String> query) throws IOException {
        Transaction tx = transactions.get(query.get("txId"));
        if (tx == null) {
            send(exchange, 404, "text/plain", "Unknown transaction: " + query.get("txId"));
        }
        return tx;
    }

    private static void stage(HttpExchange exchange, Map<String, String> query) throws IOException {
        Transaction tx = transaction(exchange, query);
        if (tx == null) {
            return;
        }
        byte[] body = exchange.getRequestBody().readAllBytes();
        int newline = 0;
        while (body[newline] != '\n') {
            newline++;
        }
        tx.staged.put(new String(body, 0, newline, StandardCharsets.UTF_8), Arrays.copyOfRange(body, newline + 1, body.length));
        send(exchange, 200, "text/plain", null);
    }

    private static void commit(HttpExchange exchange, Map<String, String> query) throws Exception {
        Transaction tx = transaction(exchange, query);
        if (tx == null) {
            return;
        }
        for (Map<String, String> entry : tx.entries) {
            byte[] bytes = tx.staged.get(entry.get("path"));
            if ("file".equals(entry.get("type")) && (bytes == null || !HexFormat.of().formatHex(
                    MessageDigest.getInstance(entry.get("hashAlgorithm")).digest(bytes)).equals(entry.get("hash")))) {
                send(exchange, 400, "text/plain", "File missing or different from the listing: " + entry.get("path"));
                return;
            }
        }
        for (Map<String, String> entry : tx.entries) {
            Path target = tx.dir.resolve(entry.get("path"));
            if ("directory".equals(entry.get("type"))) {
                Files.createDirectories(target);
            }
            else {
                Files.createDirectories(target.getParent());
                Files.write(target, tx.staged.get(entry.get("path")));
                target.toFile().setExecutable("true".equals(entry.get("executable")), false);
            }
        }
        transactions.remove(query.get("txId"));
        send(exchange, 200, "text/plain", null);
    }

    private static void versions(HttpExchange exchange, String component) throws IOException {
        String[] names = store.resolve(component).toFile().list();
        List<String> quoted = new ArrayList<>();
        for (String name : names == null ? new String[0] : names) {
            quoted.add(quote(name));
        }
        quoted.sort(null);
        send(exchange, 200, "application/json", "[" + String.join(",", quoted) + "]");
    }

    private static void files(HttpExchange exchange, Path dir, boolean xml) throws IOException {
        if (!Files.isDirectory(dir)) {
            send(exchange, 404, "text/plain", "Version not found: " + store.relativize(dir));
            return;
        }
        StringBuilder body = new StringBuilder();
        try (Stream<Path> walk = Files.walk(dir)) {
            for (Path file : (Iterable<Path>) walk.filter(Files::isRegularFile).sorted()::iterator) {
                String path = dir.relativize(file).toString().replace(File.separatorChar, '/');
                if (xml) {
                    body.append(String.format("<file path=%s size=\"%d\" executable=\"%b\"/>", attribute(path), Files.size(file), Files.isExecutable(file)));
                }
                else {
                    body.append(body.length() == 0 ? "" : ",").append(String.format("{\"path\":%s,\"size\":%d,\"executable\":%b}", quote(path), Files.size(file), Files.isExecutable(file)));
                }
            }
        }
        String component = dir.getParent().getFileName().toString();
        String version = dir.getFileName().toString();
        if (xml) {
            send(exchange, 200, "application/xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?><files component=" + attribute(component) + " version=" + attribute(version) + ">" + body + "</files>");
        }
        else {
            send(exchange, 200, "application/json", "{\"component\":" + quote(component) + ",\"version\":" + quote(version) + ",\"files\":[" + body + "]}");
        }
    }

    private static void download(HttpExchange exchange, Path file) throws IOException {
        if (!Files.isRegularFile(file)) {
            send(exchange, 404, "text/plain", "File not found: " + store.relativize(file));
            return;
        }
        exchange.getResponseHeaders().set("Content-Disposition", "attachment; filename=\"" + file.getFileName() + "\"");
        exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
        exchange.sendResponseHeaders(200, Files.size(file));
        try (OutputStream out = exchange.getResponseBody()) {
            Files.copy(file, out);
        }
    }

    private static void importZip(HttpExchange exchange, Path dir) throws IOException {
        int count = 0;
        try (ZipInputStream zip = new ZipInputStream(exchange.getRequestBody())) {
            for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
                Path target = dir.resolve(entry.getName());
                if (entry.isDirectory()) {
                    Files.createDirectories(target);
                }
                else {
                    Files.createDirectories(target.getParent());
                    Files.copy(zip, target, StandardCopyOption.REPLACE_EXISTING);
                    count++;
                }
            }
        }
        send(exchange, 200, "text/plain", "Imported " + count + " files into " + store.relativize(dir));
    }

    private static void delete(HttpExchange exchange, Path dir) throws IOException {
        if (!Files.isDirectory(dir)) {
            send(exchange, 404, "text/plain", "Version not found: " + store.relativize(dir));
            return;
        }
        try (Stream<Path> walk = Files.walk(dir)) {
            for (Path path : (Iterable<Path>) walk.sorted(Comparator.reverseOrder())::iterator) {
                Files.delete(path);
            }
        }
        send(exchange, 204, null, null);
    }

    /** Sends body as UTF-8, or no body when it is null. */
    private static void send(HttpExchange exchange, int status, String contentType, String body) throws IOException {
        if (contentType != null) {
            exchange.getResponseHeaders().set("Content-Type", contentType + "; charset=UTF-8");
        }
        byte[] bytes = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> result = new HashMap<>();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            String[] nameValue = pair.split("=", 2);
            result.put(URLDecoder.decode(nameValue[0], StandardCharsets.UTF_8), nameValue.length < 2 ? "" : URLDecoder.decode(nameValue[1], StandardCharsets.UTF_8));
        }
        return result;
    }

    private static String quote(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private static String attribute(String s) {
        return "\"" + s.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;") + "\"";
    }

    /** A JSON value as text: a string loses its quotes and escapes, anything else stays. */
    private static String unquote(String value) {
        if (!value.startsWith("\"")) {
            return value;
        }
        StringBuilder result = new StringBuilder();
        for (int i = 1; i < value.length() - 1; i++) {
            char c = value.charAt(i);
            if (c == '\\') {
                c = value.charAt(++i);
                if (c == 'u') {
                    c = (char) Integer.parseInt(value.substring(i + 1, i + 5), 16);
                    i += 4;
                }
                else if ("bfnrt".indexOf(c) >= 0) {
                    c = "\b\f\n\r\t".charAt("bfnrt".indexOf(c));
                }
            }
            result.append(c);
        }
        return result.toString();
    }
}
