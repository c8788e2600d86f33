package example.patchvendor.cloud;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

/**
 * Stand-in for the patch vendor's cloud: one HTTPS server (certificate for gw.patchvendor.example,
 * dl.patchvendor.example and gw.vendor.standard) serving the patch jars of a folder. The folder's
 * file "index" has one line per base server version: "4.3 1.4.0 private-security-patch.jar".
 */
public class CloudStandIn {

    private static final Pattern PRIV_VERSION = Pattern.compile("\"privVersion\"\\s*:\\s*\"([^\"]*)\"");

    /**
     * Every request, as "METHOD host path", and every version report received.
     */
    public static final List<String> REQUESTS = new CopyOnWriteArrayList<>();

    public static final List<String> REPORTS = new CopyOnWriteArrayList<>();

    private final File folder;

    private final HttpsServer server;

    public CloudStandIn(File folder, int port) throws Exception {
        this.folder = folder;
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = CloudStandIn.class.getResourceAsStream("/cloud-keystore.p12")) {
            keyStore.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, "changeit".toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress(port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", this::handle);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws Exception {
        new CloudStandIn(new File(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 443);
        System.out.println("cloud stand-in serving " + args[0]);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        REQUESTS.add(exchange.getRequestMethod() + " " + exchange.getRequestHeaders().getFirst("Host") + " " + path);
        try {
            if (path.startsWith("/patches/")) {
                File jar = new File(folder, path.substring("/patches/".length()));
                send(exchange, jar.isFile() ? 200 : 404, jar.isFile() ? Files.readAllBytes(jar.toPath()) : new byte[0]);
                return;
            }
            String body = new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8);
            Matcher privVersion = PRIV_VERSION.matcher(body);
            String[] patch = privVersion.find() ? find(privVersion.group(1)) : null;
            if (path.equals("/priv/checkVersion")) {
                REPORTS.add(body);
                System.out.println("version report: " + body);
                sendJson(exchange, "{\"code\":0}");
            } else if (path.equals("/priv/fetchSecurityPatchVersionInfoByPrivVersion")) {
                sendJson(exchange, "{\"code\":0,\"result\":{\"version\":\"" + (patch == null ? "" : patch[1]) + "\"}}");
            } else if (path.equals("/")) {
                String url = patch == null ? "" : "https://dl.patchvendor.example/patches/" + patch[2];
                sendJson(exchange, "{\"code\":0,\"result\":{\"url\":\"" + url + "\",\"version\":\"" + (patch == null ? "" : patch[1])
                        + "\",\"md5Sum\":\"" + (patch == null ? "" : md5(new File(folder, patch[2]))) + "\"}}");
            } else {
                send(exchange, 404, new byte[0]);
            }
        } catch (Exception e) {
            send(exchange, 500, String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    /**
     * The index line of a base server version, split in three, or null.
     */
    private String[] find(String privVersion) throws IOException {
        for (String line : Files.readAllLines(new File(folder, "index").toPath())) {
            String[] fields = line.trim().split("\\s+");
            if (fields.length == 3 && fields[0].equals(privVersion)) {
                return fields;
            }
        }
        return null;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static String md5(File file) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(Files.readAllBytes(file.toPath()))) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    private static void sendJson(HttpExchange exchange, String json) throws IOException {
        exchange.getResponseHeaders().add("Content-Type", "application/json");
        send(exchange, 200, json.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
