// Stand-in for CurseForge's and Modrinth's APIs and their file servers, reached as an HTTP proxy on
// this machine: each CONNECT is answered by this server's own HTTPS, and every answer is computed
// from a data folder of jars (layout in README.md). Not the real services.
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;

public class ModSites implements AutoCloseable {
    public static final String CURSEFORGE_API = "api.curseforge.com";
    public static final String MODRINTH_API = "api.modrinth.com";
    public static final String CURSEFORGE_CDN = "mediafilez.forgecdn.net";
    public static final String MODRINTH_CDN = "cdn.modrinth.com";
    public static final String TRUST_STORE_PASSWORD = "changeit";

    private static final Pattern CF_FILES = Pattern.compile("/v1/mods/([^/]+)/files");
    private static final Pattern MR_VERSIONS = Pattern.compile("/v2/project/([^/]+)/version");
    private static final Pattern CF_FILE = Pattern.compile("/files/(\\d+)/(0|[1-9]\\d{0,2})/([^/]+)");
    private static final Pattern MR_FILE = Pattern.compile("/data/([^/]+)/([^/]+)/([^/]+)");

    private final Path data;
    private final String apiKey;
    private final String proxyAuthorization;
    private final SSLContext sslContext;
    private final ServerSocket serverSocket;
    /** Answers every file request with the whole file (200), as a server without Range support does. */
    public volatile boolean ignoreRange;

    /**
     * Starts listening on 127.0.0.1:port (0 takes a free port) and writes the trust store that
     * holds this server's certificate.
     */
    public ModSites(int port, Path data, Path trustStore, String apiKey, String proxyUser, String proxyPassword) throws Exception {
        this.data = data;
        this.apiKey = apiKey;
        this.proxyAuthorization = proxyUser == null ? null
                : "Basic " + Base64.getEncoder().encodeToString((proxyUser + ":" + proxyPassword).getBytes(StandardCharsets.ISO_8859_1));
        HeldCertificate certificate = new HeldCertificate.Builder()
                .commonName("mod sites stand-in")
                .addSubjectAlternativeName(CURSEFORGE_API).addSubjectAlternativeName(MODRINTH_API)
                .addSubjectAlternativeName(CURSEFORGE_CDN).addSubjectAlternativeName(MODRINTH_CDN)
                .build();
        // Unlike the real sites, whose certificates chain to public authorities, this self-made
        // certificate is trusted only by clients given the trust store written below.
        this.sslContext = new HandshakeCertificates.Builder().heldCertificate(certificate).build().sslContext();
        KeyStore store = KeyStore.getInstance("PKCS12");
        store.load(null, null);
        store.setCertificateEntry("mod-sites", certificate.certificate());
        try (OutputStream os = new FileOutputStream(trustStore.toFile())) {
            store.store(os, TRUST_STORE_PASSWORD.toCharArray());
        }
        this.serverSocket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        Thread acceptor = new Thread(this::acceptLoop, "mod-sites");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    public int port() {
        return serverSocket.getLocalPort();
    }

    @Override
    public void close() throws IOException {
        serverSocket.close();
    }

    private void acceptLoop() {
        while (!serverSocket.isClosed()) {
            try {
                Socket socket = serverSocket.accept();
                Thread worker = new Thread(() -> serveProxy(socket), "mod-sites-connection");
                worker.setDaemon(true);
                worker.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void serveProxy(Socket socket) {
        try (socket) {
            InputStream in = socket.getInputStream();
            OutputStream out = socket.getOutputStream();
            while (true) {
                List<String> head = readHead(in);
                if (head == null) {
                    return;
                }
                String[] requestLine = head.get(0).split(" ");
                Map<String, String> headers = headers(head);
                // Only CONNECT is served; a plain proxied request gets 405 instead of being
                // forwarded as an HTTP proxy would.
                if (!requestLine[0].equals("CONNECT")) {
                    write(out, "HTTP/1.1 405 Method Not Allowed\r\nConnection: close\r\nContent-Length: 0\r\n\r\n");
                    return;
                }
                if (proxyAuthorization != null && !proxyAuthorization.equals(headers.get("proxy-authorization"))) {
                    System.out.println("[sites] CONNECT " + requestLine[1] + " -> 407");
                    write(out, "HTTP/1.1 407 Proxy Authentication Required\r\nProxy-Authenticate: Basic realm=\"mod sites\"\r\nContent-Length: 0\r\n\r\n");
                    continue;
                }
                // The CONNECT target is not used: every tunnel ends at this server's own TLS,
                // whose certificate names only the four hosts above, so no request reaches a real
                // site.
                write(out, "HTTP/1.1 200 Connection established\r\n\r\n");
                SSLSocket tls = (SSLSocket) sslContext.getSocketFactory().createSocket(socket, in, true);
                tls.setUseClientMode(false);
                serveHttps(tls);
                return;
            }
        } catch (IOException e) {
            // the client went away
        }
    }

    private void serveHttps(SSLSocket socket) throws IOException {
        InputStream in = socket.getInputStream();
        OutputStream out = socket.getOutputStream();
        List<String> head;
        while ((head = readHead(in)) != null) {
            String[] requestLine = head.get(0).split(" ");
            Map<String, String> headers = headers(head);
            String host = headers.getOrDefault("host", "").replaceFirst(":\\d+$", "");
            URI uri = URI.create(requestLine[1]);
            boolean isHead = requestLine[0].equals("HEAD");
            Response response = answer(host, uri, headers);
            System.out.println("[sites] " + requestLine[0] + " https://" + host + requestLine[1]
                    + (headers.containsKey("range") ? " (" + headers.get("range") + ")" : "") + " -> " + response.status);
            StringBuilder sb = new StringBuilder("HTTP/1.1 " + response.status + " " + response.reason + "\r\n");
            response.headers.forEach((k, v) -> sb.append(k).append(": ").append(v).append("\r\n"));
            sb.append("Content-Length: ").append(response.body.length).append("\r\n\r\n");
            write(out, sb.toString());
            if (!isHead) {
                out.write(response.body);
            }
            out.flush();
        }
    }

    private Response answer(String host, URI uri, Map<String, String> headers) throws IOException {
        String path = uri.getPath();
        switch (host) {
            case CURSEFORGE_API -> {
                if (path.equals("/")) {
                    return serviceState("curseforge");
                }
                Matcher m = CF_FILES.matcher(path);
                if (m.matches()) {
                    return curseForgeFiles(m.group(1), query(uri), headers.get("x-api-key"));
                }
            }
            case MODRINTH_API -> {
                if (path.equals("/")) {
                    return serviceState("modrinth");
                }
                Matcher m = MR_VERSIONS.matcher(path);
                if (m.matches()) {
                    return modrinthVersions(m.group(1));
                }
            }
            case CURSEFORGE_CDN -> {
                Matcher m = CF_FILE.matcher(path);
                if (m.matches()) {
                    long fileId = Long.parseLong(m.group(1)) * 1000 + Long.parseLong(m.group(2));
                    return file(findCurseForgeFile(fileId, m.group(3)), headers.get("range"));
                }
            }
            case MODRINTH_CDN -> {
                Matcher m = MR_FILE.matcher(path);
                if (m.matches()) {
                    return file(data.resolve("modrinth").resolve(m.group(1)).resolve(m.group(2)).resolve(m.group(3)), headers.get("range"));
                }
            }
            default -> {
            }
        }
        return Response.text(404, "Not Found", "not found");
    }

    private Response serviceState(String service) {
        return Files.isDirectory(data.resolve(service)) ? Response.text(200, "OK", "ok")
                : Response.text(503, "Service Unavailable", "unavailable");
    }

    /**
     * CurseForge's real reply carries many more fields per file and a pagination object; here data
     * holds only id and fileName, and no page information is returned.
     */
    private Response curseForgeFiles(String projectId, Map<String, String> query, String key) throws IOException {
        if (apiKey == null || !apiKey.equals(key)) {
            return Response.text(403, "Forbidden", "{\"error\":\"invalid api key\"}");
        }
        Path project = data.resolve("curseforge").resolve(projectId);
        if (!Files.isDirectory(project)) {
            return Response.text(404, "Not Found", "{\"error\":\"project not found\"}");
        }
        int index = Integer.parseInt(query.getOrDefault("index", "0"));
        int pageSize = Integer.parseInt(query.getOrDefault("pageSize", "50"));
        JsonArray files = new JsonArray();
        List<Path> fileIds = sortedDirs(project, Comparator.comparingLong(p -> -Long.parseLong(p.getFileName().toString())));
        for (Path fileIdDir : fileIds.subList(Math.min(index, fileIds.size()), Math.min(index + pageSize, fileIds.size()))) {
            for (Path jar : listFiles(fileIdDir)) {
                JsonObject file = new JsonObject();
                file.addProperty("id", Long.parseLong(fileIdDir.getFileName().toString()));
                file.addProperty("fileName", jar.getFileName().toString());
                files.add(file);
            }
        }
        JsonObject root = new JsonObject();
        root.add("data", files);
        return Response.json(root.toString());
    }

    /**
     * Modrinth's real versions carry ids, loaders, hashes and more; here each game-version folder
     * becomes one entry with only game_versions and files of filename and url.
     */
    private Response modrinthVersions(String projectId) throws IOException {
        Path project = data.resolve("modrinth").resolve(projectId);
        if (!Files.isDirectory(project)) {
            return Response.text(404, "Not Found", "{\"error\":\"project not found\"}");
        }
        JsonArray versions = new JsonArray();
        for (Path gameVersionDir : sortedDirs(project, Comparator.comparing((Path p) -> p.getFileName().toString()).reversed())) {
            String gameVersion = gameVersionDir.getFileName().toString();
            JsonObject version = new JsonObject();
            JsonArray gameVersions = new JsonArray();
            gameVersions.add(gameVersion);
            version.add("game_versions", gameVersions);
            JsonArray files = new JsonArray();
            for (Path file : listFiles(gameVersionDir)) {
                JsonObject f = new JsonObject();
                f.addProperty("filename", file.getFileName().toString());
                f.addProperty("url", "https://" + MODRINTH_CDN + "/data/" + projectId + "/" + gameVersion + "/" + file.getFileName());
                files.add(f);
            }
            version.add("files", files);
            versions.add(version);
        }
        return Response.json(versions.toString());
    }

    private Path findCurseForgeFile(long fileId, String fileName) throws IOException {
        Path curseforge = data.resolve("curseforge");
        if (!Files.isDirectory(curseforge)) {
            return null;
        }
        for (Path project : sortedDirs(curseforge, Comparator.naturalOrder())) {
            Path candidate = project.resolve(String.valueOf(fileId)).resolve(fileName);
            if (Files.isRegularFile(candidate)) {
                return candidate;
            }
        }
        return null;
    }

    private Response file(Path file, String range) throws IOException {
        if (file == null || !Files.isRegularFile(file)) {
            return Response.text(404, "Not Found", "not found");
        }
        byte[] bytes = Files.readAllBytes(file);
        Response response = new Response(200, "OK", bytes);
        response.headers.put("Content-Type", "application/java-archive");
        // Only the bytes=FROM-TO form is honoured; suffix and open-ended forms, which HTTP Range
        // allows, and lists of several ranges all get the whole file with 200.
        if (range != null && !ignoreRange && range.matches("bytes=\\d+-\\d+")) {
            String[] bounds = range.substring(6).split("-");
            int from = Integer.parseInt(bounds[0]);
            int to = Math.min(Integer.parseInt(bounds[1]), bytes.length - 1);
            // An unsatisfiable range, such as a start past the end, also falls back to the whole
            // file with 200 rather than HTTP's 416.
            if (from <= to) {
                response = new Response(206, "Partial Content", Arrays.copyOfRange(bytes, from, to + 1));
                response.headers.put("Content-Range", "bytes " + from + "-" + to + "/" + bytes.length);
            }
        }
        return response;
    }

    private static List<Path> sortedDirs(Path dir, Comparator<Path> order) throws IOException {
        try (Stream<Path> s = Files.list(dir)) {
            return s.filter(Files::isDirectory).sorted(order).toList();
        }
    }

    private static List<Path> listFiles(Path dir) throws IOException {
        try (Stream<Path> s = Files.list(dir)) {
            return s.filter(Files::isRegularFile).sorted().toList();
        }
    }

    private static Map<String, String> query(URI uri) {
        Map<String, String> query = new HashMap<>();
        if (uri.getQuery() != null) {
            for (String pair : uri.getQuery().split("&")) {
                String[] kv = pair.split("=", 2);
                query.put(kv[0], kv.length > 1 ? kv[1] : "");
            }
        }
        return query;
    }

    private static Map<String, String> headers(List<String> head) {
        Map<String, String> headers = new HashMap<>();
        for (String line : head.subList(1, head.size())) {
            int colon = line.indexOf(':');
            if (colon > 0) {
                headers.put(line.substring(0, colon).trim().toLowerCase(), line.substring(colon + 1).trim());
            }
        }
        return headers;
    }

    /** Reads a request line and its headers byte by byte, so nothing after them is consumed. */
    private static List<String> readHead(InputStream in) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        int b;
        while ((b = in.read()) != -1) {
            buffer.write(b);
            if (buffer.size() >= 4 && buffer.toString(StandardCharsets.ISO_8859_1).endsWith("\r\n\r\n")) {
                return Arrays.asList(buffer.toString(StandardCharsets.ISO_8859_1).split("\r\n"));
            }
        }
        return null;
    }

    private static void write(OutputStream out, String text) throws IOException {
        out.write(text.getBytes(StandardCharsets.ISO_8859_1));
        out.flush();
    }

    private static final class Response {
        final int status;
        final String reason;
        final byte[] body;
        final Map<String, String> headers = new HashMap<>();

        Response(int status, String reason, byte[] body) {
            this.status = status;
            this.reason = reason;
            this.body = body;
        }

        static Response text(int status, String reason, String body) {
            return new Response(status, reason, body.getBytes(StandardCharsets.UTF_8));
        }

        static Response json(String body) {
            Response response = text(200, "OK", body);
            response.headers.put("Content-Type", "application/json");
            return response;
        }
    }

    /** --port N --data DIR --truststore FILE [--api-key KEY] [--proxy-user U --proxy-password P] [--ignore-range] */
    public static void main(String[] args) throws Exception {
        List<String> a = Arrays.asList(args);
        Optional<String> port = option(a, "--port");
        ModSites sites = new ModSites(Integer.parseInt(port.orElse("8888")), Path.of(option(a, "--data").orElse("sites-data")),
                Path.of(option(a, "--truststore").orElse("sites-truststore.p12")), option(a, "--api-key").orElse(null),
                option(a, "--proxy-user").orElse(null), option(a, "--proxy-password").orElse(""));
        sites.ignoreRange = a.contains("--ignore-range");
        System.out.println("[sites] proxy listening on 127.0.0.1:" + sites.port() + ", data " + sites.data.toAbsolutePath());
        Thread.currentThread().join();
    }

    private static Optional<String> option(List<String> args, String name) {
        int i = args.indexOf(name);
        return i >= 0 && i + 1 < args.size() ? Optional.of(args.get(i + 1)) : Optional.empty();
    }
}
