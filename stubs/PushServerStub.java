// Stand-in for the servers that the push-notification library calls and that can't be had here: the
// address registry (psgeturl.php), the push server (psregistrarv2.php, psgetdata.php, psgetgroup.php,
// psgetpmdata.php, under whatever host the library names: registry, partner or studio address) and the
// analytics collector (/collect). It answers by request path, in the wire format that PSInit and PSService
// parse, remembers registrations, hands each queued push out once per device and logs every request.
//
//   java [-Dpsstub.data=FILE] [-Dpsstub.key=KEY] [-Dpsstub.base=URL] stubs/PushServerStub.java [port [tlsport]]
//
// The library reaches it through the JVM's proxy settings: -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=PORT,
// and for the registry's https address -Dhttps.proxyHost=127.0.0.1 -Dhttps.proxyPort=TLSPORT (default PORT+1),
// where a CONNECT reaches the same answers over TLS with a certificate for registry.example. That certificate
// is made with keytool on the first start, in target/psstub.p12 (password psstubpass), which the client JVM
// trusts with -Djavax.net.ssl.trustStore=target/psstub.p12 -Djavax.net.ssl.trustStorePassword=psstubpass.
// Pushes, groups and app data come from the data file (default stubs/pushdata.txt, format described there),
// read anew on each request.
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class PushServerStub {
    static final String KEY = System.getProperty("psstub.key", "PS_SECRET_KEY_PLACEHOLDER");
    static final String BASE = System.getProperty("psstub.base", "http://registry.example/PushService/");
    static final Path DATA = Path.of(System.getProperty("psstub.data", "stubs/pushdata.txt"));
    static final Path KEYSTORE = Path.of("target/psstub.p12");
    static final char[] KEYSTORE_PASSWORD = "psstubpass".toCharArray();
    // PSService.getPSData cuts one character from the end of most fields and the first one of a group answer.
    static final String CUT = " ";

    static final Map<String, String> registrations = new HashMap<>(); // psuid -> what it registered
    static final Map<String, Set<String>> handedOut = new HashMap<>(); // psaid -> push ids it got

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
        int tlsPort = args.length > 1 ? Integer.parseInt(args[1]) : port + 1;
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", PushServerStub::handle);
        server.start();
        HttpsServer tls = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        tls.setHttpsConfigurator(new HttpsConfigurator(tlsContext()));
        tls.createContext("/", PushServerStub::handle);
        tls.start();
        ServerSocket proxy = new ServerSocket(tlsPort, 50, InetAddress.getByName("127.0.0.1"));
        new Thread(() -> {
            while (true) {
                try {
                    Socket client = proxy.accept();
                    new Thread(() -> tunnel(client, tls.getAddress().getPort())).start();
                } catch (IOException e) {
                    return;
                }
            }
        }).start();
        System.out.println("stub listening on 127.0.0.1:" + port + " (https CONNECT on " + tlsPort + "), data " + DATA);
    }

    // The key and certificate for registry.example, made once with the JDK's keytool.
    static SSLContext tlsContext() throws Exception {
        if (!Files.exists(KEYSTORE)) {
            Files.createDirectories(KEYSTORE.toAbsolutePath().getParent());
            new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(), "-genkeypair",
                    "-alias", "registry", "-keyalg", "RSA", "-dname", "CN=registry.example", "-ext", "SAN=dns:registry.example",
                    "-validity", "3650", "-storetype", "PKCS12", "-keystore", KEYSTORE.toString(),
                    "-storepass", new String(KEYSTORE_PASSWORD)).inheritIO().start().waitFor();
        }
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(KEYSTORE)) {
            store.load(in, KEYSTORE_PASSWORD);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, KEYSTORE_PASSWORD);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keys.getKeyManagers(), null, null);
        return context;
    }

    // Answers a proxy CONNECT and then passes the bytes both ways between the client and the TLS server.
    static void tunnel(Socket client, int tlsPort) {
        try (client; Socket server = new Socket("127.0.0.1", tlsPort)) {
            InputStream in = client.getInputStream();
            for (int b, lineEnds = 0; lineEnds < 4 && (b = in.read()) >= 0; ) lineEnds = b == '\r' || b == '\n' ? lineEnds + 1 : 0;
            client.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            Thread up = new Thread(() -> {
                try {
                    in.transferTo(server.getOutputStream());
                    server.shutdownOutput();
                } catch (IOException ignored) {
                }
            });
            up.start();
            server.getInputStream().transferTo(client.getOutputStream());
            up.join();
        } catch (Exception ignored) {
        }
    }

    static synchronized void handle(HttpExchange exchange) throws IOException {
        URI uri = exchange.getRequestURI();
        String path = uri.getPath();
        Map<String, String> q = query(uri.getRawQuery());
        int status = 200;
        String body = "";
        System.out.println("request " + (exchange instanceof HttpsExchange
                ? "https://" + exchange.getRequestHeaders().getFirst("Host") + uri : uri));
        try {
            switch (path.substring(path.lastIndexOf('/') + 1)) {
                case "psgeturl.php":
                    body = BASE + "\n";
                    break;
                case "psregistrarv2.php":
                    if (hashIs(q, q.get("packagename"), q.get("psuid"), q.get("date"), q.get("timeoffset"))) {
                        registrations.put(q.get("psuid"), q.get("packagename"));
                        System.out.println("registered uid=" + q.get("psuid") + " package=" + q.get("packagename")
                                + " date=" + q.get("date") + " timeoffset=" + q.get("timeoffset") + " advid=" + q.get("advid"));
                        body = "OK";
                    } else {
                        status = 403;
                    }
                    break;
                case "psgetdata.php":
                    if (hashIs(q, q.get("psaid"), q.get("pslocale"))) body = pushesFor(q.get("psaid"));
                    else status = 403;
                    break;
                case "psgetgroup.php":
                    if (hashIs(q, q.get("psaid"), q.get("psgroup"))) body = CUT + String.join("\n", group(q.get("psgroup")));
                    else status = 403;
                    break;
                case "psgetpmdata.php":
                    String q1 = q.getOrDefault("q", "");
                    String[] app = find("app", q1.substring(q1.indexOf("id=") + 3));
                    if (app == null) status = 404;
                    else body = app[2] + CUT + "\n" + CUT + CUT + app[3] + CUT + "\n" + app[4] + CUT + "\n";
                    break;
                case "collect":
                    System.out.println("collect event=" + q.get("ec") + " action=" + q.get("ea") + " uid=" + q.get("el")
                            + " app=" + q.get("an") + " property=" + q.get("tid") + " client=" + q.get("cid"));
                    break;
                default:
                    status = 404;
            }
        } catch (RuntimeException | IOException e) {
            status = 500;
            body = "";
            System.out.println("error " + e);
        }
        System.out.println("answer " + status + " " + body.replace("\n", "\\n"));
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    // The device's queued pushes that it has not had yet: id;package ;muid ;title ;text ;url ;version ;flag;icon ;group
    static String pushesFor(String psaid) throws IOException {
        if (!registrations.containsKey(psaid)) return "";
        Set<String> had = handedOut.computeIfAbsent(psaid, k -> new HashSet<>());
        StringBuilder answer = new StringBuilder();
        for (String[] p : rows("push")) {
            if (!had.add(p[1])) continue;
            answer.append(p[1]).append(';').append(p[2]).append(CUT).append(';').append(psaid).append(CUT);
            for (int i = 3; i <= 9; i++) answer.append(';').append(p[i]).append(i == 7 ? "" : CUT);
            answer.append('\n');
        }
        return answer.toString();
    }

    static List<String> group(String name) throws IOException {
        String[] row = find("group", name);
        List<String> packages = new ArrayList<>();
        for (int i = 2; row != null && i < row.length; i++) packages.add(row[i]);
        return packages;
    }

    static String[] find(String kind, String name) throws IOException {
        for (String[] row : rows(kind)) if (row[1].equals(name)) return row;
        return null;
    }

    static List<String[]> rows(String kind) throws IOException {
        List<String[]> rows = new ArrayList<>();
        for (String line : Files.readAllLines(DATA, StandardCharsets.UTF_8)) {
            String[] row = line.split(";", -1);
            if (row[0].equals(kind)) rows.add(row);
        }
        return rows;
    }

    static boolean hashIs(Map<String, String> q, String... parts) throws IOException {
        try {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            md5.update((String.join("", parts) + KEY).getBytes(StandardCharsets.UTF_8));
            String hex = String.format("%032x", new BigInteger(1, md5.digest()));
            if (hex.equals(q.get("hash"))) return true;
            System.out.println("refused: wrong hash");
            return false;
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw == null) return q;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) q.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return q;
    }
}
