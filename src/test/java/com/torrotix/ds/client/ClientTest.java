package com.torrotix.ds.client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.torrotix.commons.httpcomponentsutil.HttpClientBuilder;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.codehaus.jettison.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs the client as a user would, against an in-process server that each test scripts.
 */
public class ClientTest {

    /** What the server saw of one request. */
    static class Request {
        String method;
        String uri;
        String authorization;
        String token;
        String contentType;
        byte[] body;
    }

    interface Answer {
        void answer(Request request, HttpExchange exchange) throws IOException;
    }

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private HttpServer server;
    private Answer answer;
    private final List<Request> requests = new ArrayList<Request>();
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private final ByteArrayOutputStream err = new ByteArrayOutputStream();

    @Before
    public void startServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            Request request = new Request();
            request.method = exchange.getRequestMethod();
            request.uri = exchange.getRequestURI().toString();
            request.authorization = exchange.getRequestHeaders().getFirst("Authorization");
            request.token = exchange.getRequestHeaders().getFirst("Authorization-Token");
            request.contentType = exchange.getRequestHeaders().getFirst("Content-type");
            request.body = exchange.getRequestBody().readAllBytes();
            synchronized (requests) {
                requests.add(request);
            }
            answer.answer(request, exchange);
        });
        server.start();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    private static void reply(HttpExchange exchange, int status, String contentType, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        if (contentType != null) {
            exchange.getResponseHeaders().set("Content-Type", contentType);
        }
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    private int run(String... args) {
        String[] all = new String[args.length + 6];
        System.arraycopy(new String[] {"-weburl", url(), "-username", "u", "-password", "p"}, 0, all, 0, 6);
        System.arraycopy(args, 0, all, 6, args.length);
        return runAs(all);
    }

    private int runAs(String... args) {
        return Client.run(args, new PrintStream(out, true), new PrintStream(err, true));
    }

    @Test
    public void getVersionsSendsBasicCredentialsAndPrintsTheJson() {
        answer = (request, exchange) -> reply(exchange, 200, "application/json", "[\"1.0\",\"2.0\"]");

        assertEquals(0, run("getVersions", "-component", "my app"));

        assertEquals("GET", requests.get(0).method);
        assertEquals("/cli/component/my+app/versions", requests.get(0).uri);
        assertEquals("Basic dTpw", requests.get(0).authorization);
        assertEquals("[\n  \"1.0\",\n  \"2.0\"\n]\n\n", out.toString());
    }

    @Test
    public void getVersionFilesPrintsXmlIndented() {
        answer = (request, exchange) -> reply(exchange, 200, "application/xml",
                "<files>\n<file path=\"a\"/>   <file path=\"b\"/></files>");

        assertEquals(0, run("files", "-component", "web", "-version", "1.0", "-format", "xml"));

        assertEquals("/cli/version/web/1.0/files?format=xml", requests.get(0).uri);
        assertTrue(out.toString(), out.toString().endsWith(
                "<files>\n  <file path=\"a\"/>\n  <file path=\"b\"/>\n</files>\n"));
    }

    @Test
    public void downloadVersionFileWritesTheAttachmentUnderTheWorkingDirectory() throws IOException {
        answer = (request, exchange) -> {
            exchange.getResponseHeaders().set("Content-Disposition", "attachment; filename=\"/target/download.bin\"");
            reply(exchange, 200, "application/octet-stream", "\u0000bytes\u00ff");
        };

        assertEquals(0, run("downloadVersionFile", "-component", "web", "-version", "1.0", "-path", "lib/a b.bin"));

        assertEquals("/cli/version/web/1.0/file?path=lib%2Fa+b.bin", requests.get(0).uri);
        assertEquals("File written to: target/download.bin\n", out.toString());
        assertArrayEquals("\u0000bytes\u00ff".getBytes(StandardCharsets.UTF_8),
                Files.readAllBytes(new File("target/download.bin").toPath()));
    }

    @Test
    public void downloadRefusesAnAttachmentPathThatClimbsOut() {
        answer = (request, exchange) -> {
            exchange.getResponseHeaders().set("Content-Disposition", "attachment; filename=\"lib\\..\\..\\evil\"");
            reply(exchange, 200, "application/octet-stream", "evil");
        };

        assertEquals(1, run("download", "-component", "web", "-version", "1.0", "-path", "x"));

        assertEquals("Unsafe path in content-disposition: lib/../../evil\n", err.toString());
        assertFalse(new File("../evil").exists());
    }

    @Test
    public void importVersionFilesSendsAFolderAsZipAndAFileAsItIs() throws IOException {
        answer = (request, exchange) -> reply(exchange, 200, "text/plain", "Imported");
        File folder = temp.newFolder("app");
        new File(folder, "lib").mkdir();
        Files.write(new File(folder, "lib/a.jar").toPath(), "jar".getBytes(StandardCharsets.UTF_8));
        File zipFile = temp.newFile("app.zip");
        Files.write(zipFile.toPath(), new byte[] {1, 2, 3});

        assertEquals(0, run("import", "-component", "web", "-version", "1.0", folder.getPath()));
        assertEquals(0, run("import", "-component", "web", "-version", "1.0", zipFile.getPath()));

        assertEquals("PUT", requests.get(0).method);
        assertEquals("/cli/version/web/1.0/files", requests.get(0).uri);
        assertEquals("application/zip", requests.get(0).contentType);
        ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(requests.get(0).body));
        ZipEntry entry = zip.getNextEntry();
        assertEquals("lib/", entry.getName());
        assertEquals("lib/a.jar", zip.getNextEntry().getName());
        assertEquals("jar", new String(zip.readAllBytes(), StandardCharsets.UTF_8));
        assertArrayEquals(new byte[] {1, 2, 3}, requests.get(1).body);
        assertEquals("Imported\nImported\n", out.toString());
    }

    @Test
    public void deleteVersionWithATokenPrintsTheServersError() {
        answer = (request, exchange) -> reply(exchange, 404, "text/plain", "Version not found: web/9");

        assertEquals(1, runAs("-weburl", url(), "-authtoken", "secret", "delete", "-component", "web", "-version", "9"));

        assertEquals("DELETE", requests.get(0).method);
        assertEquals("secret", requests.get(0).token);
        assertEquals(null, requests.get(0).authorization);
        assertEquals("Version not found: web/9\n", err.toString());
    }

    @Test
    public void addVersionFilesListsFromTheOffsetAndRetriesAFailedStage() throws Exception {
        File base = temp.newFolder("base");
        new File(base, "lib/tmp").mkdirs();
        Files.write(new File(base, "lib/a.jar").toPath(), "jar".getBytes(StandardCharsets.UTF_8));
        Files.write(new File(base, "lib/tmp/x.log").toPath(), "log".getBytes(StandardCharsets.UTF_8));
        Files.write(new File(base, "top.txt").toPath(), "top".getBytes(StandardCharsets.UTF_8));
        final int[] stages = {0};
        answer = (request, exchange) -> {
            if (request.uri.contains("/stageVersionFile") && stages[0]++ == 0) {
                reply(exchange, 500, "text/plain", "busy");
            }
            else {
                reply(exchange, 200, "text/plain", request.uri.contains("/addVersionFiles")
                        ? "0b5c6e7a-1d2f-4a3b-8c9d-0e1f2a3b4c5d" : "");
            }
        };

        assertEquals(0, run("addVersionFiles", "-component", "web", "-version", "1.0", "-base", base.getPath(),
                "-offset", "./lib", "-exclude", "tmp/**,**/*.log"));

        assertEquals(4, requests.size());
        assertEquals("/cli-internal/version/addVersionFiles?component=web&version=1.0", requests.get(0).uri);
        assertEquals("Basic dTpw", requests.get(0).authorization);
        JSONArray listing = new JSONArray(new String(requests.get(0).body, StandardCharsets.UTF_8));
        assertEquals(1, listing.length());
        assertEquals("lib/a.jar", listing.getJSONObject(0).getString("path"));
        assertEquals(HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest("jar".getBytes(StandardCharsets.UTF_8))),
                listing.getJSONObject(0).getString("hash"));
        String stageUri = "/cli-internal/version/stageVersionFile?txId=0b5c6e7a-1d2f-4a3b-8c9d-0e1f2a3b4c5d";
        assertEquals(stageUri, requests.get(1).uri);
        assertEquals(stageUri, requests.get(2).uri);
        assertEquals("lib/a.jar\njar", new String(requests.get(2).body, StandardCharsets.UTF_8));
        assertEquals("/cli-internal/version/commitAddVersionFiles?txId=0b5c6e7a-1d2f-4a3b-8c9d-0e1f2a3b4c5d",
                requests.get(3).uri);
    }

    @Test
    public void commandsWithoutCredentialsOrUnknownFail() {
        answer = (request, exchange) -> reply(exchange, 200, "text/plain", "");

        assertEquals(1, runAs("-weburl", url(), "getVersions", "-component", "web"));
        assertEquals("Invalid security options: Either authtoken or username and password must be defined.\n",
                err.toString());
        err.reset();
        assertEquals(1, run("noSuchCommand"));
        assertTrue(err.toString(), err.toString().contains("  getVersions (versions): "));
        assertTrue(requests.isEmpty());
    }

    @Test(timeout = 10000)
    public void aPostAnsweredBy302sIsSentAgainToEachLocation() throws Exception {
        answer = (request, exchange) -> {
            if (request.uri.startsWith("/old")) {
                exchange.getResponseHeaders().set("Location", url() + (request.uri.equals("/old") ? "/older" : "/new"));
                reply(exchange, 302, null, "moved");
            }
            else {
                reply(exchange, 201, "text/plain", "created");
            }
        };
        HttpPost post = new HttpPost(url() + "/old");
        post.setEntity(new StringEntity("body"));

        int status = HttpMethodCallable.create(new HttpClientBuilder().buildClient(), post,
                new PrintStream(out, true), new PrintStream(err, true)).call();

        assertEquals(201, status);
        assertEquals("/new", requests.get(2).uri);
        assertEquals("body", new String(requests.get(2).body, StandardCharsets.UTF_8));
        assertEquals("created\n", out.toString());
    }
}
